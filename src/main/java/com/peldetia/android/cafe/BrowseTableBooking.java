/*
 * Runs a full-screen kiosk screen that shows a grid of tables and queue entries and prints a
 * ticket for the one tapped. A tap goes through the table-taken check, an optional pax prompt, and
 * either a copies confirmation or a manual copy picker. It then prints a table-number ticket, a
 * table QR or a queue-number ticket. Table and queue tickets can add a one-line order through
 * addItemToOrder and saveOrder, which assign receipt and global IDs before the manager stores the
 * order. Grid refreshes from refresh and orderUpdate are merged through the shared updateCount
 * counter, so at most one UpdateAsyncTask is started at a time. onResume resets the current order
 * and raises a login dialog that is guarded by showLoginDialog.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.TableBookingAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives grid taps through onItemClick and order changes through the overridden orderUpdate, and
 * hands its DishManager to the base type through getManager.
 */
public class BrowseTableBooking extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener {

    /**
     * Shared DishManager singleton; when it is null, onCreate finishes at once and onResume also
     * finishes the activity.
     */
    DishManager manager = null;
    private static final String TAG = "TableBook";
    TableBookingAdapter adapter;

    GridView gridViewTable;
    /**
     * Set when onResume's password dialog is actually shown and cleared on either outcome, so a
     * later onResume does not open a second dialog while this one is pending.
     */
    boolean showLoginDialog = false;
    /**
     * Passed to manager.getListOrder in the background task to fetch the main order list.
     */
    boolean sortByPending = true;
    /**
     * The payment summary line is only written in onPostExecute when this view is non-null.
     */
    TextView tvPaymentSummary = null;

    /**
     * Day, short month name, then hour and minute; used for the ticket's #date# text and the
     * order-line comment.
     */
    SimpleDateFormat format2 = new SimpleDateFormat("dd-MMM / HH:mm"); //small format
    /**
     * Count of refresh requests not yet handled; zero means no UpdateAsyncTask is running. Whoever
     * moves it from zero starts a task, later callers only increment it, and the task subtracts
     * what it consumed when it finishes.
     */
    AtomicInteger updateCount = new AtomicInteger(0);
    /**
     * Zero means the next orderUpdate runs without waiting and arms a 100 ms delay; reruns use the
     * armed delay, and it goes back to zero once a task ends with no pending requests.
     */
    private int delayForUpdate = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = DishManager.getInstance();

        // Must come before setContentView, because Android rejects window feature requests after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.browse_table_booking);
        // Keeps the kiosk display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Clearing the flag lets the next onResume show the login dialog.
        showLoginDialog = false;

        if (manager != null) {

            TextView tvWelcome = findViewById(R.id.textViewWelcome);
            // The welcome view may be missing from the layout, and it is hidden when the
            // configured text is empty.
            if(tvWelcome!=null)
            {
                String welcome = PrefManager.getBookingWelcome(this);
                if(TextUtils.isEmpty(welcome))
                {
                    tvWelcome.setVisibility(View.GONE);
                }
                else
                {
                    tvWelcome.setVisibility(View.VISIBLE);

                    // API 24 adds the flag-taking overload; older releases only have the
                    // single-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        tvWelcome.setText(Html.fromHtml(welcome, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tvWelcome.setText(Html.fromHtml(welcome));
                    }

                }
            }

            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // getHeight is the fallback; from API 13 on, getSize overwrites it with the display
            // height.
            int tabHeight = display.getHeight();  // deprecated
            if (android.os.Build.VERSION.SDK_INT > 12) {

                Point size = new Point();
                display.getSize(size);
                tabHeight = size.y;
            }

            // The grid gets the display height minus the quick-button dimension. For example, 1200
            // px minus 100 px leaves 1100 px for the table rows.
            int diff = getResources().getDimensionPixelOffset(R.dimen.quickButton_width);
            tabHeight = tabHeight - diff;
            final int numRows = PrefManager.getBookingRows(this);

            // Integer division gives the per-row cell height. For example, 1100 px over 4 rows
            // gives 275, and over 3 rows gives 366 with the remainder dropped.
            diff  = tabHeight/numRows;

            adapter = new TableBookingAdapter(getApplicationContext(), manager, diff);
            // set grid cell numColumns dynamically
            // cell height is the screen height minus the quick button width, split over the configured rows
            gridViewTable = (GridView) findViewById(R.id.gridViewTable);

            // The column count comes from preferences, independent of the row count used for cell
            // height.
            int numColumns = PrefManager.getBookingColumns(this);
            gridViewTable.setNumColumns(numColumns);

            gridViewTable.setAdapter(adapter);
            gridViewTable.setOnItemClickListener(this);
        } else {
            // Without a manager no grid is built and the activity closes.
            finish();
        }

    }

    /**
     * Applies the immersive flags to a dialog's own window, so opening a dialog does not bring
     * back the status or navigation bars; a null dialog is ignored.
     */
    void setKioskDialog(Dialog dialog)
    {
        if(dialog!=null)
        {
            setStickFullScreen(dialog.getWindow().getDecorView());
        }
    }

    public static void setStickFullScreen(final View decor) {
        // Starts from the view's current flags and ORs new ones in, so bits already set elsewhere
        // are kept.
        int newUiOptions = decor.getSystemUiVisibility();

        // set hideNavigation flag
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // set fullscreen flag
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // set layout stable flag
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // set layout hide navigation flag
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        // set layout fullscreen flag
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // set immersive sticky
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // With immersive sticky, bars swiped into view hide again by themselves instead of
        // clearing the full-screen state.
        decor.setSystemUiVisibility(newUiOptions);
    }


    @Override
    public void onBackPressed() {
        // Leaving the kiosk needs a NORMAL-level password; a failed or cancelled entry keeps the
        // activity open.
        if (this.manager != null) {
            this.manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void notifyFailure() {
                }

                @Override
                public void notifySuccess() {
                    finish();
                }

            });
        } else {
            // With no manager there is nothing to check, so back just closes.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // Marks the cell as selected, then works on the clone returned by getSelected, so pax and
        // numCopies written during the print flow land on that object rather than on the one the
        // adapter handed out.
        adapter.setSelected(position);
        onClickPrint(adapter.getSelected().clone());
    }

    /**
     * A normal table that already holds orders is refused unless the user is a waiter; queue
     * entries and empty tables go on to the pax and copies steps. This method is re-entered from
     * askForPax once pax is known.
     */
    public void onClickPrint(final TableBookingAdapter.TableBookingInfo tableObj)
    {
        // type 3: queue, type 2: table QR, otherwise a normal table
        if(tableObj.type==3 || manager.isUserWaiter() || tableObj.gTable==null || tableObj.gTable.getListOrder()==null || tableObj.gTable.getListOrder().size()<=0) {

            // A negative pax means it has not been asked yet; askForPax sets it and calls back
            // here.
            if (tableObj.pax < 0) {
                askForPax(tableObj);
            } else {
                // A negative preference means one copy per guest. For example, a preference of -1
                // with pax 4 gives 4 copies, a preference of 2 gives 2 whatever the pax, and pax 0
                // with -1 gives 0.
                int copies = PrefManager.getBookingPrintingCopy(this);
                if (copies < 0) {
                    copies = tableObj.pax;
                    if (copies < 0) {
                        copies = 0;
                    }
                }
                // A table QR always prints a single copy, whatever the preference says.
                if(tableObj.type== 2)
                {
                    copies = 1;
                }
                // Stored on the object so the confirmation button, which runs later, reads the
                // same count.
                tableObj.numCopies = new Integer(copies);
                // Zero copies skips the confirmation and lets the user pick a count by hand.
                if (copies > 0) {

                    String strTableNo = null;
                    switch (tableObj.type) {
                        case 2:
                            strTableNo = getString(R.string.print_table_qr, tableObj.tableNo);
                            break;
                        case 3:
                            strTableNo = getString(R.string.print_queue, tableObj.queueNo);
                            break;
                        default:
                            strTableNo = getString(R.string.print_table_no, tableObj.tableNo);
                            break;
                    }

                    //ask for confirmation

                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    // The message shows the copy count and the label built above, so the user sees
                    // what will be printed before confirming.
                    builder.setMessage(getString(R.string.msg_confirmation_print, copies, strTableNo))
                            .setPositiveButton(R.string.button_print, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Re-reads the stored count at click time and forces one copy
                                    // for a QR, as above.
                                    int copies = tableObj.numCopies;
                                    if(tableObj.type == 2)
                                    {
                                        copies = 1;
                                    }
                                    print(tableObj, copies);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    // The kiosk flags are applied right after show so the bars stay hidden while
                    // the dialog is up.
                    Dialog dialog = builder.create();
                    dialog.show();
                    setKioskDialog(dialog);

                } else {
                    showManuallyPrintingDialog(tableObj);
                }
            }
        }
        else
        {
            // Reached only for a non-queue entry, a non-waiter user and a table with at least one
            // order; the dialog only informs the user and prints nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_self_service_table_taken));
            builder.setMessage(getString(R.string.msg_self_service_table_taken, tableObj.tableNo));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            Dialog dialog = builder.create();
            dialog.show();
            setKioskDialog(dialog);
        }

    }

    @Override
    public void onAttachedToWindow()
    {
        // Lets the screen show over the lock screen and dismisses the keyguard as soon as the
        // window is attached.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Reapplies the immersive flags on every focus change so they are restored when the window
        // regains focus.
        setStickFullScreen(getWindow().getDecorView());

    }

    public void print(TableBookingAdapter.TableBookingInfo tableObj, int copies)
    {
        // Type 2 prints a QR and ignores the copy count, type 3 prints a queue number, and any
        // other type prints a table number.
        switch (tableObj.type) {
            case 2:
                printTableQR(this, tableObj.tableNo);
                break;
            case 3:
                printQueueNo(this, tableObj, copies);
                break;
            default:
                printTableNo(this, tableObj, copies);
                break;
        }
    }

    /**
     * Offers fixed head counts of 1 to 10, 15 and 20, writes the chosen one into tableObj.pax and
     * re-enters onClickPrint so the copies step runs with it.
     */
    public void askForPax(final TableBookingAdapter.TableBookingInfo tableObj)
    {

        LayoutInflater inflater = LayoutInflater.from(this);
        View paxView = inflater.inflate(R.layout.dialog_ask_pax, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder
                .setView(paxView).setTitle(R.string.title_no_of_pax)
               .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                   }
               })
                .show();
        setKioskDialog(dialog);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every id wired below is matched here, so pax is never left negative after a
                // button press.
                if(v.getId()==R.id.btnOne)
                {
                    tableObj.pax = 1;
                }
                else if(v.getId()==R.id.btnTwo)
                {
                    tableObj.pax = 2;
                }
                else if(v.getId()==R.id.btnThree)
                {
                    tableObj.pax = 3;
                }
                else if(v.getId()==R.id.btnFour)
                {
                    tableObj.pax = 4;
                }
                else if(v.getId()==R.id.btnFive)
                {
                    tableObj.pax = 5;
                }
                else if(v.getId()==R.id.btnSix)
                {
                    tableObj.pax = 6;
                }
                else if(v.getId()==R.id.btnSeven)
                {
                    tableObj.pax = 7;
                }
                else if(v.getId()==R.id.btnEight)
                {
                    tableObj.pax = 8;
                }
                else if(v.getId()==R.id.btnNine)
                {
                    tableObj.pax = 9;
                }
                else if(v.getId()==R.id.btnTen)
                {
                    tableObj.pax = 10;
                }
                else if(v.getId()==R.id.btnFifteen)
                {
                    tableObj.pax = 15;
                }
                else if(v.getId()==R.id.btnTwenty)
                {
                    tableObj.pax = 20;
                }


                // The next dialog is opened before this one is dismissed; failures while
                // dismissing are ignored.
                onClickPrint(tableObj);
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        };


        // Each id must exist in dialog_ask_pax, since findViewById's result is used without a null
        // check.
        paxView.findViewById(R.id.btnOne).setOnClickListener(listener);
        paxView.findViewById(R.id.btnTwo).setOnClickListener(listener);
        paxView.findViewById(R.id.btnThree).setOnClickListener(listener);
        paxView.findViewById(R.id.btnFour).setOnClickListener(listener);
        paxView.findViewById(R.id.btnFive).setOnClickListener(listener);
        paxView.findViewById(R.id.btnSix).setOnClickListener(listener);
        paxView.findViewById(R.id.btnSeven).setOnClickListener(listener);
        paxView.findViewById(R.id.btnEight).setOnClickListener(listener);
        paxView.findViewById(R.id.btnNine).setOnClickListener(listener);
        paxView.findViewById(R.id.btnTen).setOnClickListener(listener);
        paxView.findViewById(R.id.btnFifteen).setOnClickListener(listener);
        paxView.findViewById(R.id.btnTwenty).setOnClickListener(listener);
    }

    /**
     * Offers 1 to 8 copies and prints at once with the chosen count; the title reuses the same
     * table, QR or queue label as the confirmation dialog.
     */
    void showManuallyPrintingDialog(final TableBookingAdapter.TableBookingInfo tableObj) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View copiesView = inflater.inflate(R.layout.dialog_booking_copies, null);

        String strTableNo = null;

        switch (tableObj.type) {
            case 2:
                strTableNo = getString(R.string.print_table_qr, tableObj.tableNo);
                break;
            case 3:
                strTableNo = getString(R.string.print_queue, tableObj.queueNo);
                break;
            default:
                strTableNo = getString(R.string.print_table_no, tableObj.tableNo);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder
                .setView(copiesView).setTitle(strTableNo)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
        setKioskDialog(dialog);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId()==R.id.btnOne)
                {
                    print(tableObj, 1);
                }
                else if(v.getId()==R.id.btnTwo)
                {
                    print(tableObj, 2);
                }
                else if(v.getId()==R.id.btnThree)
                {
                    print(tableObj, 3);
                }
                else if(v.getId()==R.id.btnFour)
                {
                    print(tableObj, 4);
                }
                else if(v.getId()==R.id.btnFive)
                {
                    print(tableObj, 5);
                }
                else if(v.getId()==R.id.btnSix)
                {
                    print(tableObj, 6);
                }
                else if(v.getId()==R.id.btnSeven)
                {
                    print(tableObj, 7);
                }
                else if(v.getId()==R.id.btnEight)
                {
                    print(tableObj, 8);
                }
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        };

        // Each id must exist in dialog_booking_copies, because the cast result is used without a
        // null check; only buttons one to eight are wired.
        Button button = (Button) copiesView.findViewById(R.id.btnEight);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnOne);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnTwo);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnThree);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnFour);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnFive);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnSix);
        button.setOnClickListener(listener);

        button = (Button) copiesView.findViewById(R.id.btnSeven);
        button.setOnClickListener(listener);

    }

    public void printTableQR(Activity activity, String qrName) {
        // Delegates to the manager's UI helper with the table number as the QR name.
        manager.getUI().PrintQR(activity, qrName);
    }

    public void printTableNo(final Context context, final TableBookingAdapter.TableBookingInfo tableObj, final int copies) {

        // One timestamp serves both the ticket and the order-line comment, so the two match.
        String dateTime = format2.format(new Date(System.currentTimeMillis()));
        final String localDateTime = dateTime;

        String template = PrefManager.getBookingTableTemplate(this);
        String message;
        // An empty template falls back to the built-in text. For example, a template "T#table#
        // P#pax#" with table "12" and pax 4 becomes "T12 P4".
        if(TextUtils.isEmpty(template)) {
            message = "Please proceed to the respective counter to place the order.\n\nDate/Time: #date#\n\nTable No:#table#";
        } else {
            message = template;
        }

        // Each placeholder is replaced with the value as literal text.
        message = message.replace("#table#", tableObj.tableNo)
            .replace("#info#", tableObj.tableInfo)
            .replace("#pax#", Integer.toString(tableObj.pax))
            .replace("#date#",dateTime);

        // When set, this code names the dish that is added as an order line after a successful
        // print.
        final String itemMasterId = tableObj.itemMasterId;

        // booking printer from the settings
        String printerName = PrefManager.getBookingPrinter(this);
        PrinterSetting printer = PrinterSetting.getPrinter(this, printerName);
        // A null printer name shows a toast instead of printing.
        if (printerName != null) {
            AsyncTaskPrinter2 printingJob = new AsyncTaskPrinter2(this, context, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    try {
                        if (!TextUtils.isEmpty(itemMasterId)) {
                            // The order line is added only after printing succeeds; any error here
                            // is only logged, because the ticket is already out.
                            addItemToOrder(itemMasterId, tableObj.tableNo, tableObj.pax, "[" + copies + " copies] " + localDateTime);
                        }
                    } catch (Exception e) {
                        DishManager.eventError(TAG, "printTableNo has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }

                }

                @Override
                public void notifyFailure() {

                }

            }, false, message, printer, copies, true);

            // Starts the printing job, passing the given text as its error message.
            printingJob.autoPrint("Error while printing the Table No.");
        } else {
            AlertUtils.showToast(this, "Invalid printer: " + printerName);
        }
    }

    public void printQueueNo(final Context context, final TableBookingAdapter.TableBookingInfo tableObj, final int copies) {

        // Unlike the table ticket, the order is created before printing, because the queue number
        // comes from the saved order.
        String dateTime = format2.format(new Date(System.currentTimeMillis()));

        Order order = null;
        try {
            order = addItemToOrder(tableObj.itemMasterId, tableObj.tableNo, tableObj.pax, "[" + copies + " copies] " + dateTime);
        } catch (Exception e) {
            // A failure both shows a toast and is logged; the order stays null and nothing is
            // printed.
            this.showMessage("Has encountered error " + e.getClass().getSimpleName() + ": " + e.getMessage());
            DishManager.eventError(TAG, "printTableNo has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        if (order != null) {

            String template = PrefManager.getBookingQueueTemplate(this);
            String message;
            if(TextUtils.isEmpty(template)) {
                message = "Please wait for your Queue No to be called.\n\nDate/Time: #date#\n\nQueue No:#queue#";
            } else {
                message = template;
            }

            // #queue# is filled from the saved order, so a queue template can use it alongside the
            // table placeholders.
            message = message.replace("#table#", tableObj.tableNo)
                .replace("#info#", tableObj.tableInfo)
                .replace("#pax#", Integer.toString(tableObj.pax))
                .replace("#date#", dateTime)
                .replace("#queue#", order.getQueue(manager));

            // queue number is printed on the receipt printer
            AsyncTaskPrinter2 printingJob = new AsyncTaskPrinter2(this, context, new OnCompleteListener() {
                @Override
                public void notifySuccess() {

                }

                @Override
                public void notifyFailure() {

                }

            }, false, message, PrefManager.getReceiptPrinter(context), copies, true);

            // This ticket goes to the receipt printer from preferences, not the booking printer
            // that table tickets use.
            printingJob.autoPrint("Error while printing the Queue No.");

        } else {
            this.showMessage("Has failed to create Queue No.");
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Today's timestamps show only the time; other days show both the date and the time.
     */
    String getRelativeTime(long pTimeStamp) {
        final long localTimeStamp = System.currentTimeMillis();
        final boolean isToday = DateUtils.isToday(pTimeStamp);
        if (isToday) {
            return DateUtils.formatSameDayTime(pTimeStamp, localTimeStamp, DateFormat.SHORT, DateFormat.SHORT).toString();
        } else
            return DateUtils.formatDateTime(getContext(), pTimeStamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Builds a one-line order for the dish named by itemNames, saves it with the table and pax,
     * and returns it. It throws when no dish matches or saving fails.
     */
    public Order addItemToOrder(String itemNames, String tableNo, int pax, String comment) throws Exception {
        List<Dish> dishes = manager.listDish();

        int quantity = 1;
        String name = itemNames;

        // optional "quantity:code" form; a quantity of zero or less takes the pax
        String[] values = itemNames.split(":", 2);
        // "2:ABC" gives quantity 2 and name "ABC", and "0:ABC" with pax 4 gives quantity 4.
        // "x:ABC" fails to parse, so the error is logged and quantity 1 is kept with the whole
        // string as the name, because the name is only replaced after a good parse.
        if (values.length > 1) {
            try {
                quantity = Integer.parseInt(values[0]);
                name = values[1];
                if (quantity <= 0) {
                    quantity = pax;
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "addItemToOrder has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        Dish matchedDish = null;

        // The first dish in list order whose master item code, or failing that whose numeric id as
        // text, equals the name is taken.
        for (Dish dish : dishes) {

            String itemMasterId = dish.getMasterItemCode();
            if (!TextUtils.isEmpty(itemMasterId) && itemMasterId.compareTo(name) == 0) {
                matchedDish = dish;
                break;
            }

            String dishId = Long.toString(dish.getId());
            if (!TextUtils.isEmpty(dishId) && dishId.compareTo(name) == 0) {
                matchedDish = dish;
                break;
            }

        }

        if (matchedDish == null) {
            throw new ErrorException(-200, "Not found for SKU - " + name);
        } else {

            // Uses the first price entry, so a matched dish must have at least one price.
            Price matchedPrice = matchedDish.getListPrices().get(0);
            // This default is kept when the printable name lookup throws.
            String pricename = "booking";
            try {
                pricename = manager.pricesName.getPrintableName(matchedPrice.getNameId());
            } catch (Exception e) {

            }

            Double price = matchedPrice.getValue();
            Order order = new Order();
            OrderDetail orderDetail = order.findOrderDetail(matchedDish, pricename, price, System.currentTimeMillis(), null, null, comment);
            orderDetail.setPriceValue(price);
            orderDetail.setComment(comment);
            orderDetail.setQuantity(quantity);
            orderDetail.setModifiedTime(System.currentTimeMillis());
            orderDetail.setPriceName(pricename);

            List<Department> listDepartments = matchedDish.getListDepartments();
            if (listDepartments != null && !listDepartments.isEmpty()) {
                // Only the first department is used.
                orderDetail.setDepartmentId(listDepartments.get(0).getId());
            }
            orderDetail.setCategory(matchedDish.getListCategories());

            order.addDetail(orderDetail, false, false);
            order.setDirty(true);
            order.getTable().setTable(tableNo);

            // A pax of zero or less leaves the order's pax untouched.
            if (pax > 0) {
                order.setNoPax(pax);
            }

            // saveOrder assigns receipt and global IDs and throws on failure, so an order is only
            // returned once it has been saved.
            saveOrder(order);

            return order;
        }
    }

    /**
     * Numbers every pending detail, meaning status below zero, marks all details dirty and saves
     * the order through the manager. It throws ErrorException -700 when a number cannot be
     * obtained or the save fails.
     */
    private boolean saveOrder(Order curOrder) throws ErrorException {
        // (1) update pending detail order id & store progress
        long now = System.currentTimeMillis();
        List<OrderDetail> orderDetails = curOrder.getAll(false);
        long orderNo = -1;
        long nextGlobalOrderId = 0;
        int orderIdCount = 0;

        for (OrderDetail orderDetail : orderDetails) {
            if (orderDetail.getStatus() < 0)  //pending
            {
                // The first pending detail takes a receipt number, and the global base is either a
                // separate order number or that same receipt number. With base B and multiplier M,
                // details get IDs B·M, B·M+1, and so on.
                if (orderNo <= 0) {
                    orderNo = manager.getNextReceiptNo();

                    long nextGlobalId = 0;
                    if (manager.separateReceiptNo()) {
                        nextGlobalId = manager.getNextOrderNo();
                    } else {
                        nextGlobalId = orderNo;
                    }

                    if (orderNo <= 0 || nextGlobalId <= 0) {
                        throw new ErrorException(-700, "System is busy (fail to get order no), please try again later!");
                    }

                    curOrder.setReceiptNo(orderNo);

                    nextGlobalOrderId = nextGlobalId * DishManager.GlobalIDMultipler;
                    orderIdCount = 0;
                } else {
                    //check if below max limit
                    if (orderIdCount >= DishManager.GlobalIDMultipler || nextGlobalOrderId == 0) {

                        long nextGlobalId = manager.getNextOrderNo();
                        if (nextGlobalId <= 0) {
                            throw new ErrorException(-700, "System is busy (fail to get order no), please try again later!");
                        }

                        nextGlobalOrderId = nextGlobalId * DishManager.GlobalIDMultipler;
                        orderIdCount = 0;
                    }
                }

                orderDetail.setDevice(PrefManager.getDevice());
                orderDetail.setUser(PrefManager.getUser(this));
                orderDetail.setReceiptNo(curOrder.getReceiptNo());
                // Each pending detail copies the order's receipt number, table and pax, so these
                // must be set on the order before saving.
                orderDetail.setTableNo(curOrder.getTable().toString());
                orderDetail.setPax(curOrder.getNoPax());
                orderDetail.setGlobalId(nextGlobalOrderId);
                orderDetail.setVerCode(0);

                nextGlobalOrderId++;
                orderIdCount++;

                // (2) set department and category
                long dishId = orderDetail.getDishId();
                Dish dishMaster = manager.getDish(dishId);
                if (dishMaster != null) {
                    List<Department> listDepartments = dishMaster.getListDepartments();
                    if (listDepartments != null && !listDepartments.isEmpty()) {
                        orderDetail.setDepartmentId(listDepartments.get(0).getId());
                    }
                    orderDetail.setCategory(dishMaster.getListCategories());
                    if (TextUtils.isEmpty(orderDetail.getDishName())) {
                        orderDetail.setDishName(dishMaster.getName());
                    }
                } else {
                    // A dish that has vanished from the manager still saves, under the placeholder
                    // name.
                    orderDetail.setDishName("not found");
                }
            }

            // These three steps apply to every detail, pending or not.
            manager.getUI().setOrderStatus(orderDetail, -1);
            orderDetail.setCreateTime(now);
            orderDetail.setDirty(true);
        }


        if (!manager.saveOrder(curOrder, false)) {
            throw new ErrorException(-700, "Failed to save the order.");
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen for the manager's event log and analytics.
        DishManager.logEvent("BrowseTable");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing or destroyed manager cannot serve this screen, so the user is told to restart
        // and the activity closes.
        if(manager==null || manager.isDestory())
        {
            Toast.makeText(this.getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        DishManager.eventActivity(this.getLocalClassName());

        try {
            if (manager != null) {
                // If the current order has a table, that table is reported as empty before the
                // current order is reset.
                if (manager.getCurOrder() != null && manager.getCurOrder().getTable() != null
                        && !TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())
                        && manager.getNoti() != null) {
                    // report the table usage of the current order
                    manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);
                }
                // Resetting here means every visit starts with no current order.
                manager.resetCurOrder(false);

                manager.resumeCustomerDisplay(this);
                // Sends a null order to the customer display after resuming it.
                manager.sendCustomerDisplay(null, null);

                //recheck in case it is disconnected
                AbstractUpdateNetwork.checkNetwork(this);
            }
        } catch (NullPointerException e) {
            // Null pointers during this reset are logged and the screen carries on to refresh.
            DishManager.eventError(TAG, "onResume encountered NullPointerException");
        }

        refresh();

        // Skipped while a login dialog from an earlier onResume is still pending.
        if (manager != null && manager.getUI() != null && !showLoginDialog) {
            // The footer is shown only to cashiers.
            if (manager.isUserCashier()) {
                findViewById(R.id.layoutFooter).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.layoutFooter).setVisibility(View.GONE);
            }

            // createPasswordDialog returns true when it shows a dialog; a failed login closes the
            // activity, and success clears table notifications and refreshes the login state.
            if (manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NONE, new OnCompleteListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void notifyFailure() {
                    showLoginDialog = false;
                    finish();
                }

                @Override
                public void notifySuccess() {
                    showLoginDialog = false;

                    //clear all table notification
                    manager.getNoti().clearTableNotification();

                    refreshLogin();
                }


            })) {
                showLoginDialog = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    private void hideKeyboard(Context context) {
        // toggleSoftInput flips the keyboard's state, so the outcome depends on whether it is
        // shown at that moment.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    //another thread to update view - 1st time
    private void refresh() {
        // Clears the selection, then starts a busy-dialog task with no delay only if no update is
        // pending; otherwise the running task picks this request up through the counter.
        this.adapter.resetSelected();
        if (this.updateCount.getAndAdd(1) == 0)
            TaskHelper.execute(this.getActivity(), new UpdateAsyncTask(true), new Integer[]{0});
    }

    @Override
    public void orderUpdate(DishManagerObserver.Update type, Object detail)
    {
        // Only the call that lifts the counter from zero starts a task. The first one after an
        // idle period runs without waiting and arms the 100 ms delay, which later bursts wait for.
        if(updateCount.getAndAdd(1) == 0)
        {
            if(this.delayForUpdate==0) {
                this.delayForUpdate = 100; //100 ms
                TaskHelper.execute(this.getActivity(), new UpdateAsyncTask(false), new Integer[]{0});
            }
            else
            {
                TaskHelper.execute(this.getActivity(), new UpdateAsyncTask(false), new Integer[]{this.delayForUpdate});
            }

        }
    }



    @Override
    public DishManager getManager() {
        return this.manager;
    }

    //update the adapter
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, OrderSortByTable> {
        /**
         * Shown only for refresh-triggered runs, not for order updates.
         */
        Dialog dialog = null;
        boolean showBusy = false;
        /**
         * Holds the negated counter value seen at start, so onPostExecute can subtract exactly the
         * requests this run covered.
         */
        int count = 0;

        public UpdateAsyncTask(boolean showBusy) {
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            if (this.showBusy) {
                // Not cancelable, so the user cannot dismiss it while the load is running.
                dialog = ProgressDialog.show(BrowseTableBooking.this, null, getString(R.string.msg_loading), false, false);
                dialog.show();
                setKioskDialog(dialog);
            }
            super.onPreExecute();
        }

        @Override
        protected OrderSortByTable doInBackground(Integer... params) {

            try {
                // A non-zero parameter is a delay in milliseconds, used to collect a burst of
                // updates into one reload.
                if(params[0].intValue()!=0)
                {
                    //sleep for a while
                    try {
                        Thread.sleep(params[0].intValue());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The snapshot is taken before the lists are read, so any request arriving after
                // this point is still counted and causes a rerun.
                count = -1 * updateCount.get();

                List<Order> listOrders = manager.getListOrder(sortByPending);
                OrderSortByTable sortbyOrder = new OrderSortByTable(listOrders, false);

                // Paid history is added only when the adapter is not in item-progress mode.
                if (!adapter.getShowItemProgress()) {
                    listOrders = manager.getListOrder(false); //history
                    if (listOrders != null) {
                        sortbyOrder.addPaidOrder(listOrders, false);
                    }
                }

                return sortbyOrder;
            } catch (Exception e) {
                DishManager.eventError(TAG, "UpdateAsyncTask encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
            // On any error null is returned; onPostExecute still passes it to the adapter and
            // skips the summary.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(OrderSortByTable listOrder) {
            // Runs on the UI thread, so network state and the adapter are updated there.
            BrowseTableBooking.this.updateNetwork();

            adapter.updateData(listOrder);

            if (listOrder != null && tvPaymentSummary != null && !adapter.getShowItemProgress()) {
                // Report users see pending, paid and their sum; others see only the pending
                // amount, with dashes for the rest.
                if (manager.isUserReport()) {
                    tvPaymentSummary.setText(getString(R.string.payment_summary, manager.formatPrice(listOrder.getPaymentPending(), true),
                            manager.formatPrice(listOrder.getPaymentPaid(), true),
                            manager.formatPrice(listOrder.getPaymentPending() + listOrder.getPaymentPaid(), true)));
                } else {
                    tvPaymentSummary.setText(getString(R.string.payment_summary, manager.formatPrice(listOrder.getPaymentPending(), true), "--", "--"));
                }
            }

            // Trace: A lifts the counter to 1 and a run starts with a snapshot of -1; B and C
            // raise it to 3. At the end, 3 - 1 = 2, so another run follows after 100 ms, snapshots
            // -2 and ends at 0, which resets the delay.
            count = updateCount.addAndGet(count);

            if (count != 0) {
                // updates arrived meanwhile, run again after the delay
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), new Integer[]{delayForUpdate});
            } else {
                delayForUpdate = 0; //reset it
            }

            // The busy dialog is closed only after the data is in, and an IllegalArgumentException
            // from dismiss, which Android throws when the window is already gone, is ignored.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            super.onPostExecute(listOrder);
        }
    }

}
