/*
 * Runs a screen for settling money per payment method: it lists one cash record for each payment
 * type that has denominations, compares each record's sales from the daily or shift report with
 * the amounts staff count and declare, and records float, declare and IN/OUT transactions.
 * LoadingAsyncTask rebuilds the list in the background. It pairs payment settings with stored cash
 * Inventory rows, attaches a fresh Declaration to each and fills it from the report and the
 * current period's transactions. Three panels (browse list, denomination input, transaction list)
 * are swapped by the click handlers, and curView remembers which list the input panel returns to.
 * Saves and deletes run through AsyncTaskSaveInventoryTransaction and reload on success. Closing a
 * shift sets the closeShift flag, and the next load then runs CloseShiftAsyncTask, a cloud backup,
 * EmailAsyncTask and a final reload, in that order.
 */
package com.peldetia.android.cafe.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.DeclarationItemAdapter;
import com.peldetia.android.cafe.adapter.DeclarationTransactionAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskBackupCloud;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSaveInventoryTransaction;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSendEmail;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cashDrawer.UserCashDrawerCount;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportDailySales;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.Declaration;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.ShiftManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;
import com.welnetia.sdk.util.ReportLanguage;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Serves as the click listener for both list views and as the completion listener for tasks that
 * get this activity, where success reloads everything and failure only redraws.
 */
public class BrowseDeclaration extends Activity implements AdapterView.OnItemClickListener, OnCompleteListenerWithValue {
    /**
     * Which kind of entry the input panel is editing; onClickDeclaration sets it and onClickSave
     * reads it to choose which amount and transaction to write.
     */
    TYPE_DECLARATION typeDeclaration;
    static final String TAG = "DeclarationManager";
    DishManager manager = null;
    InventoryDataSource inventoryManager = null;
    InventoryTransactionHelper transactionHelper = null;
    DeclarationItemAdapter adapterItem;
    DeclarationTransactionAdapter adapterTransaction;
    /**
     * Sibling panels; the handlers below hide and show them so that the browse list, the
     * denomination input or the transaction list is in front.
     */
    View vBrowse, vInput, vTransaction;
    ListView listItem;
    ListView listTransaction;
    /**
     * The list panel that sits under the input panel, so that back and cancel return to it;
     * onClickTransaction sets TRANSACTION, and back or cancel from the transaction list resets it
     * to BROWSE.
     */
    VIEW_TYPE curView;
    boolean editMode;
    /**
     * Inventory whose declaration is being edited or whose transactions are listed; set by
     * onClickDeclaration and onClickTransaction and read by the save methods and the transaction
     * dialog.
     */
    Inventory curDeclareInventory;
    /**
     * Static, so it outlives this activity instance: the help page for an empty payment list is
     * opened in a browser only once per process, and later empty loads show a toast instead.
     */
    static boolean hasLaunchedBrowser;
    /**
     * Daily sales from the latest load; it stays null when getReport produced no report, and the
     * close-shift controls then stay hidden.
     */
    ReportDailySales salesReport;
    /**
     * Per-user cash drawer opening counts from the latest report; LoadingAsyncTask passes them
     * into each declaration's sales amount and sums them for the header.
     */
    List<UserCashDrawerCount> lOpenDrawerCount = null;

    /**
     * Nothing but the layout is set up when DishManager has no instance; onResume then finishes
     * the activity before any of the null views or adapters are used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        if(PrefManager.getEnableDarkMode(this)){
            this.setTheme(android.R.style.Theme_Holo);
        }
        DishManager.lockScreenOrientation(this);
        setContentView(R.layout.browse_declaration);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        manager = DishManager.getInstance();

        if (manager != null) {
            manager.resumeCustomerDisplay(this);
            inventoryManager = manager.getInventoryDataSource();
            transactionHelper = inventoryManager.getTransactionDataSource();

            adapterItem = new DeclarationItemAdapter(this, manager);
            listItem = (ListView) findViewById(R.id.listViewInventory);
            listItem.setAdapter(adapterItem);
            listItem.setOnItemClickListener(this);
            vBrowse = findViewById(R.id.layoutView);


            vInput = findViewById(R.id.layoutInput);
            vTransaction = findViewById(R.id.layoutTransaction);
            listTransaction = (ListView) findViewById(R.id.listViewTransaction);
            adapterTransaction = new DeclarationTransactionAdapter(this, manager);
            listTransaction.setAdapter(adapterTransaction);
            // Both lists share one listener; onItemClick tells them apart by the type of each
            // row's tag, not by the parent view.
            listTransaction.setOnItemClickListener(this);

            curView = VIEW_TYPE.BROWSE;
        }
    }

    /**
     * Back steps out one level: from the input panel it returns to the list recorded in curView,
     * from the transaction list it returns to browse, and only from the browse list does it leave
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (vInput.getVisibility() == View.VISIBLE) {
            vInput.setVisibility(View.GONE);

            if (curView == VIEW_TYPE.TRANSACTION) {
                vTransaction.setVisibility(View.VISIBLE);
                vBrowse.setVisibility(View.GONE);
                // Invalidating makes the transaction rows rebind, so amounts edited in the input
                // panel show up.
                adapterTransaction.notifyDataSetInvalidated();
            } else if (curView == VIEW_TYPE.BROWSE) {
                vTransaction.setVisibility(View.GONE);
                vBrowse.setVisibility(View.VISIBLE);
                // refresh(false) only redraws the item list unless a close shift is pending, in
                // which case it reloads.
                refresh(false);
            }
        } else {
            if (curView == VIEW_TYPE.BROWSE)
                super.onBackPressed();
            else {
                vTransaction.setVisibility(View.GONE);
                vBrowse.setVisibility(View.VISIBLE);
                curView = VIEW_TYPE.BROWSE;
                refresh(false);
            }
        }
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * The toolbar button uses the receipt printer, the same as menu item printer 1.
     */
    public void onClickPrint(View v) {
        DishManager.eventInfo(TAG, "Request to Print Report 1!");
        onClickPrintViaBillingPrinter(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_setup_declaration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Printer 2 is the paid (report) printer and printer 1 is the receipt printer; both print
        // the sales summary held by reportManager.
        switch (item.getItemId()) {
            case R.id.action_printer_2: {
                DishManager.eventInfo(TAG, "Request to Print Report 2!");
                onClickPrintViaReportPrinter(null);
            }
            return true;
            case R.id.action_printer_1: {
                DishManager.eventInfo(TAG, "Request to Print Report 1!");
                onClickPrintViaBillingPrinter(null);
            }
            return true;
            case R.id.action_open_cashdrawer: {
                DishManager.eventInfo(TAG, "Request to Open Cash Drawer!");
                // Only users with cash drawer rights may open it from here; others get a toast.
                if (manager.isUserCashDrawer()) {
                    new AsyncTaskOpenDrawer(BrowseDeclaration.this, 2).autoOpen(false);
                } else {
                    AlertUtils.showToast(BrowseDeclaration.this, R.string.msg_no_access_cashdrawer);
                }
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * A destroyed or missing manager ends the screen with a restart message; the return keeps
     * refresh from running on views that onCreate never set up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        DishManager.eventActivity(getLocalClassName());
        manager.resumeCustomerDisplay(this);
        // Each resume does a full reload so the figures include sales made while the screen was
        // away.
        refresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * If the device lock dialog is shown, nothing refreshes. reload=true always runs
     * LoadingAsyncTask. reload=false runs it only while closeShift is set, because the close-shift
     * chain starts from that task's onPostExecute; otherwise it only redraws the adapter with the
     * data already loaded.
     */
    private void refresh(boolean reload) {
        if (AlertUtils.showDeviceLockDialog(this, true))
            return;

        if (reload) {
            TaskHelper.execute(getActivity(), new LoadingAsyncTask());
        } else {
            if (closeShift) {
                TaskHelper.execute(getActivity(), new LoadingAsyncTask());
            } else {
                adapterItem.notifyDataSetChanged();
            }
        }
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Declaring is open to report users, to anyone who is not a cashier, and to cashiers while
     * nothing has been declared yet; a cashier without report rights cannot change an amount
     * already declared and gets a toast naming the payment.
     */
    public void onClickDeclare(Inventory inventory) {
        if (manager.isUserReport() || manager.isUserCashier() == false
                || inventory.getDeclaration().getDeclarationAmount() == null)
            onClickDeclaration(inventory, TYPE_DECLARATION.DECLARE);
        else
            showToast(getString(R.string.error_browse_declarartion, inventory.getName()));
    }

    public void onClickFloat(Inventory inventory) {
        onClickDeclaration(inventory, TYPE_DECLARATION.FLOAT);
    }

    public void onClickAddTransaction(Inventory inventory) {
        onClickTransaction(inventory);
    }

    /**
     * Taps are ignored while editMode is set. An Inventory tag (browse row) opens that payment's
     * transactions. An InventoryTransaction or Integer tag (transaction row) is dispatched by the
     * type code.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!editMode) {
            Object tag = view.getTag();
            if (tag != null) {
                if (tag instanceof Inventory) {
                    onClickTransaction((Inventory) tag);
                } else if (tag instanceof InventoryTransaction) {
                    InventoryTransaction transaction = (InventoryTransaction) tag;
                    // Float and close rows reopen the denomination input for curDeclareInventory,
                    // not for the tapped transaction; the Declaration already holds the matching
                    // transaction, and saving updates that one instead of adding a new one.
                    switch (transaction.getType()) {
                        case InventoryTransaction.TYPE_DECLARATION.FLOAT:  // float
                            onClickFloat(curDeclareInventory);
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.SALES: // sales
                            showToast("Read only!");
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.DECLARE: // close.
                            onClickDeclare(curDeclareInventory);
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.INVOICE_IN: // IN
                        case InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT: // OUT
                            onClickEditInvoice(transaction);
                            break;
                        default:
                            break;
                    }
                } else if (tag instanceof Integer) {
                    // Integer tags use the same codes as transaction types, but an IN/OUT code
                    // opens an empty create dialog instead of editing an existing transaction.
                    switch ((Integer) tag) {
                        case InventoryTransaction.TYPE_DECLARATION.FLOAT:  // float
                            onClickFloat(curDeclareInventory);
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.SALES: // sales
                            showToast("Read only!");
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.DECLARE: // close.
                            onClickDeclare(curDeclareInventory);
                            break;
                        case InventoryTransaction.TYPE_DECLARATION.INVOICE_IN: // IN
                        case InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT: // OUT
                            onClickAdd(null);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Success reloads data from storage and the report; failure just redraws what is already
     * loaded.
     */
    @Override
    public void notifySuccess(Object obj) {
        refresh(true);
    }

    @Override
    public void notifyFailure(Object obj) {
        refresh(false);
    }

    /**
     * Orders between the two timestamps, fetched straight from the order data source with the flag
     * false.
     */
    public List<Order> getOrder(long start, long end) {
        return manager.getOrderDataSource().getOrderByTime(start, end, false);
    }

    Activity getActivity() {
        return this;
    }

    /**
     * Set by getReport from the shift-report preference and read by the close-shift task and by
     * the post-load header to choose between the shift and day close buttons.
     */
    boolean shiftReport = false;
    /**
     * Non-null only when shift reporting is on and a cloud user is signed in with a shift manager;
     * CloseShiftAsyncTask uses it in shift mode.
     */
    ShiftManager shiftManager = null;
    ReportLocal reportManager = null;
    /**
     * Replaced on every getReport call; emailReport and sendEmailReport read its text and date
     * range, so they report on the most recent load.
     */
    ReportSales.ReportHolder reportHolder = null;
    /**
     * Days back from today for the report; 0 means today. It also picks which report type the
     * print buttons use, and a completed close resets it to 0.
     */
    public int daysAgo = 0;
    /**
     * Cleared after a close succeeds, so the next load shows the close button disabled.
     */
    boolean enable = true;

    /**
     * Builds a fresh ReportLocal and ReportHolder on every call, so reportManager and reportHolder
     * always describe the latest load. ReportSales.getReport fills the holder and may return a
     * different ReportLocal or null; the daily sales come from that returned object.
     */
    private ReportDailySales getReport(int daysAgo) {
        reportManager = new ReportLocal(manager);

        this.shiftReport = PrefManager.getReportShift(this);
        this.shiftManager = null;

        // Shift reporting needs a signed-in cloud user; without one, shiftManager stays null and
        // the report is built with a null shift manager.
        if (this.shiftReport
                && this.manager.getCloudManager() != null
                && this.manager.getCloudManager().getCurrentUser() != null
                && this.manager.getCloudManager().getShiftManager() != null) {
            this.shiftManager = this.manager.getCloudManager().getShiftManager();
        }

        reportHolder = new ReportSales.ReportHolder();
        reportHolder.viewReportType = 0;
        reportHolder.shiftReport = this.shiftReport;
        reportHolder.report = new StringBuilder();
        // The plan counts as expired for every plan value other than 1, which switches the email
        // greeting and the send mode.
        if (MyPlan.getPlanDailySalesReport(this) == 1)
            reportHolder.hasExpired = false;
        else
            reportHolder.hasExpired = true;
        reportHolder.template = ReportLanguage.getTemplateHtml(this, "sampleV11.html");
        // Starts as null; emailReport sends nothing unless the report step leaves a StringBuilder
        // in this tag.
        reportHolder.setTextReportTag(null);

        reportManager = ReportSales.getReport(this, reportManager, this.shiftManager, reportHolder, daysAgo);
        if (reportManager != null)
            return reportManager.getDailyReportSales();
        else
            return null;
    }

    /**
     * Sends the report text of the last load to the cloud manager's report address with a greeting
     * added in front. It does nothing on client devices, and also when there is no holder, no
     * text, no plan or no address. It runs on EmailAsyncTask's worker thread, so it must not touch
     * views.
     */
    public void emailReport() {
        if (PrefManager.isClient()) {
            showToast(getString(R.string.err_only_controller));
            return;
        }

        if (reportHolder != null) {
            if(reportHolder.getTextReportTag() != null){
                StringBuilder sb = (StringBuilder) reportHolder.getTextReportTag();
                CloudManager cloudManager = manager.getCloudManager();
                MyPlan plan = null;
                ParseUser user = null;
                String username = null;
                if (cloudManager != null) {
                    plan = cloudManager.getPlanObject();
                    user = cloudManager.getCurrentUser();
                }
                // The greeting uses the cloud user's fullName when present and "Guest" otherwise.
                if (user != null && user.has("fullName")) {
                    username = user.getString("fullName");
                } else {
                    username = "Guest";
                }
                if (TextUtils.isEmpty(username))
                    username = user.getEmail();

                if (sb != null && sb.length() > 0 && plan != null && !TextUtils.isEmpty(cloudManager.getReportEmail())) {
                    // Three greetings: an expired plan gets the plan name, its expiry date and an
                    // upgrade link; a signed-in user gets the subscription help link; otherwise
                    // only a plain salutation.
                    if (reportHolder.hasExpired) {
                        // Display Expired Message.
                        String text = null;
                        if (!TextUtils.isEmpty(text)) {
                            text = text.replaceAll("%username%", username);
                        } else {
                            text = "Dear " + username + "," + "<br/>" + "<br/>" + "Your subscription plan("
                                    + cloudManager.getPlanManager().getPlanName()
                                    + ") has expired on "
                                    + new SimpleDateFormat("dd MMM yyyy").format(cloudManager.getPlanManager()
                                    .getPlanExpiry().getTime()) + "." + "<br/>"
                                    + "To continue with the uninterrupted services, please click on the link: "
                                    + cloudManager.getPlanManager().getPlanUpgradeReportURL(true) + "<br/><br/>" +
                                    "For daily report subscription, refer to : " +
                                    "https://help.pos-vendor.example/support/solutions/articles/5000551747"
                                    + "<br/><br/>" + "Below is the report summary as per your request.<br/>";
                        }

                        // The greeting is inserted into the holder's own StringBuilder, so it
                        // becomes part of the stored report text.
                        sb.insert(0, text);
                    } else if (cloudManager != null && cloudManager.getCurrentUser() != null) {
                        String text = null;
                        if (!TextUtils.isEmpty(text)) {
                            text = text.replaceAll("%username%", username);
                        } else {
                            text = "Dear " + username + "," + "<br/><br/>" +
                                    "For daily report subscription, refer to: " +
                                    "https://help.pos-vendor.example/support/solutions/articles/5000551747" +
                                    "<br/><br/>" +
                                    "Below is the report summary as per your request.<br/>";
                        }

                        sb.insert(0, text);
                    } else {
                        String text = null;
                        if (!TextUtils.isEmpty(text)) {
                            text = text.replaceAll("%username%", username);
                        } else {
                            text = "Dear " + username + "," + "<br/><br/>" +
                                    "Below is the report summary as per your request.<br/>";
                        }
                        sb.insert(0, text);
                    }
                    sendEmailReport(cloudManager.getReportEmail(), sb.toString());
                }
            }
        }
    }

    /**
     * Runs the email task synchronously through executeWithoutThread, so the caller gets its
     * result directly. The same text goes in as both the complete and the summary report, together
     * with the holder's date range. The mode (0 or 1) follows hasExpired, and an empty report
     * returns false without sending.
     */
    public boolean sendEmailReport(String email, String report) {
        boolean ok = false;

        if (!TextUtils.isEmpty(report)) {
            if (!this.reportHolder.hasExpired) {
                ok = new AsyncTaskSendEmail(this, DishManager.getInstance())
                        .setMode(0)
                        .setReportEmail(email)
                        .setDailyCompleteReport(report)
                        .setDailySummaryReport(report)
                        .setDailyReportDateRangeDisplay(this.reportHolder.dailyReportDateRangeDisplay)
                        .setDailyReportStartTimestamp(this.reportHolder.dailyReportStartTimestamp)
                        .setDailyReportEndTimestamp(this.reportHolder.dailyReportEndTimestamp)
                        .executeWithoutThread(14);
            } else {
                ok = new AsyncTaskSendEmail(this, DishManager.getInstance())
                        .setMode(1)
                        .setReportEmail(email)
                        .setDailyCompleteReport(report)
                        .setDailySummaryReport(report)
                        .setDailyReportDateRangeDisplay(this.reportHolder.dailyReportDateRangeDisplay)
                        .setDailyReportStartTimestamp(this.reportHolder.dailyReportStartTimestamp)
                        .setDailyReportEndTimestamp(this.reportHolder.dailyReportEndTimestamp)
                        .executeWithoutThread(15);
            }
        }

        return ok;
    }

    /**
     * The first transaction always goes in the list and transactionB is added after it when
     * present. The true flag asks the task to save, while deleteInventoryTransaction passes false.
     * On success the primary transaction can be printed, the transaction list is redrawn if shown,
     * and everything is reloaded so totals reflect storage.
     */
    public void saveInventoryTransaction(InventoryTransaction transaction,
                                         InventoryTransaction transactionB, boolean print) {
        final InventoryTransaction declareTransaction = transaction;
        List<InventoryTransaction> ltransaction = new ArrayList<InventoryTransaction>();
        ltransaction.add(declareTransaction);
        if (transactionB != null)
            ltransaction.add(transactionB);

        AsyncTaskSaveInventoryTransaction asyncTask = new AsyncTaskSaveInventoryTransaction(
                true, this, manager, new OnCompleteListenerWithValue() {

            @Override
            public void notifySuccess(Object obj) {
                // print is captured by the anonymous listener, so it has to stay effectively
                // final.
                if (print) {
                    onClickPrintTransaction(declareTransaction);
                }
                if (curView == VIEW_TYPE.TRANSACTION)
                    adapterTransaction.notifyDataSetInvalidated();
                refresh(true);
            }

            @Override
            public void notifyFailure(Object obj) {
                showToast(getString(R.string.err_while_saving));
            }
        });
        TaskHelper.execute(getActivity(), asyncTask, ltransaction);
    }

    /**
     * Deletes through the same task with the save flag false; success only redraws, so the
     * declaration's in-memory lists, already trimmed by the dialog, are what is shown.
     */
    public void deleteInventoryTransaction(InventoryTransaction transaction) {
        final InventoryTransaction declareTransaction = transaction;
        List<InventoryTransaction> ltransaction = new ArrayList<InventoryTransaction>();
        ltransaction.add(declareTransaction);

        AsyncTaskSaveInventoryTransaction asyncTask = new AsyncTaskSaveInventoryTransaction(
                false, this, manager, new OnCompleteListenerWithValue() {

            @Override
            public void notifySuccess(Object obj) {
                if (curView == VIEW_TYPE.TRANSACTION)
                    adapterTransaction.notifyDataSetInvalidated();
                refresh(false);
            }

            @Override
            public void notifyFailure(Object obj) {
                showToast(getString(R.string.err_while_delete));
            }
        });

        TaskHelper.execute(getActivity(), asyncTask, ltransaction);
    }

    /**
     * A declare writes two records with the same time: type 2 holds the counted total with the
     * denomination summary as its description, and type 1 holds the sales figure the count is
     * compared with. Reusing the declaration's existing transactions means a redeclare in the same
     * period overwrites them instead of adding duplicates.
     */
    public void saveDeclareTransaction(Declaration declaration, String description) {

        if (declaration.declareTransaction == null)
            declaration.declareTransaction = new InventoryTransaction();
        InventoryTransaction declareTransaction = declaration.declareTransaction;
        declareTransaction.setInventoryId(curDeclareInventory.getId());
        declareTransaction.setUsageTime(System.currentTimeMillis());
        declareTransaction.setType(InventoryTransaction.TYPE_DECLARATION.DECLARE);
        declareTransaction.setDevice(PrefManager.getDevice());
        declareTransaction.setUser(DishManager.getUsername());
        declareTransaction.setTotalPriceVal(declaration.getDeclarationAmount());
        declareTransaction.setDescription(description);

        if (declaration.salesTransaction == null)
            declaration.salesTransaction = new InventoryTransaction();
        InventoryTransaction salesTransaction = declaration.salesTransaction;
        salesTransaction.setInventoryId(curDeclareInventory.getId());
        salesTransaction.setUsageTime(System.currentTimeMillis());
        salesTransaction.setType(InventoryTransaction.TYPE_DECLARATION.SALES);
        // The sales description is set only when drawer counts were loaded; otherwise a reused
        // transaction keeps its earlier description.
        if(declaration.lOpenDrawerCount != null){
            salesTransaction.setDescription("Open Cash Drawer Count: "+ declaration.lOpenDrawerCount.size());
        }
        salesTransaction.setDevice(PrefManager.getDevice());
        salesTransaction.setUser(DishManager.getUsername());
        salesTransaction.setTotalPriceVal(declaration.getSalesAmount());

        // Both records are saved in one task without printing; on success the reload rebuilds the
        // declaration from storage.
        saveInventoryTransaction(declareTransaction, salesTransaction, false);
    }

    /**
     * Float is recorded as type 0 with the counted total, reusing the existing float transaction
     * so each period holds one.
     */
    public void saveFloatTransaction(Declaration declaration, String description) {
        if (declaration.floatTransaction == null)
            declaration.floatTransaction = new InventoryTransaction();
        InventoryTransaction floatTransaction = declaration.floatTransaction;
        floatTransaction.setInventoryId(curDeclareInventory.getId());
        floatTransaction.setUsageTime(System.currentTimeMillis());
        floatTransaction.setType(InventoryTransaction.TYPE_DECLARATION.FLOAT);
        floatTransaction.setDevice(PrefManager.getDevice());
        floatTransaction.setUser(DishManager.getUsername());
        floatTransaction.setTotalPriceVal(declaration.getFloatAmount());
        floatTransaction.setDescription(description);

        saveInventoryTransaction(floatTransaction, null, false);
    }

    /**
     * Prints text already composed, for example a transaction slip. The success toast names the
     * printer, and autoPrint gets the message to show when that printer has not been set up.
     */
    private void onClickPrint(PrinterSetting printer, final String printerName, String text) {
        final AsyncTaskPrinter2 task = new AsyncTaskPrinter2(this, this,
                new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        showToast(getString(R.string.msg_report_printed_via_printer, printerName));
                    }

                    @Override
                    public void notifyFailure() {
                    }
                }, false, text, printer);
        task.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, printerName));
    }

    /**
     * Builds the sales summary from the last loaded report, using the printer's column count for
     * layout. It returns silently when nothing has been loaded yet.
     */
    private void onClickPrint(PrinterSetting printer, final String printerName, int prefReportType) {
        StringBuilder sb = new StringBuilder();
        if (reportManager == null)
            return;
        sb.append(reportManager.getSalesSummaryText(prefReportType, printer.getCol(), null, null));

        final AsyncTaskPrinter2 task = new AsyncTaskPrinter2(this, this,
                new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        showToast(getString(R.string.msg_report_printed_via_printer, printerName));
                    }

                    @Override
                    public void notifyFailure() {
                    }
                }, false, sb.toString(), printer);
        task.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, printerName));
    }

    /**
     * Today's report (daysAgo 0) always prints as type 10; earlier days use the
     * payment-declaration report type from preferences.
     */
    public void onClickPrintViaReportPrinter(View v) {
        if (daysAgo == 0)
            onClickPrint(PrefManager.getPaidPrinter(this), "Report Printer", 10);
        else
            onClickPrint(PrefManager.getPaidPrinter(this), "Report Printer", PrefManager.getPaymentDeclarationReportType(this));
    }

    public void onClickPrintViaBillingPrinter(View v) {
        if (daysAgo == 0)
            onClickPrint(PrefManager.getReceiptPrinter(this), "Receipt Printer", 10);
        else
            onClickPrint(PrefManager.getReceiptPrinter(this), "Receipt Printer", PrefManager.getPaymentDeclarationReportType(this));
    }

    public void onClickSortName(View v) {
        adapterItem.setSortType(1);
    }

    View layoutDeclarationTotal;

    /**
     * Recomputes the input panel's total from the denomination rows and shows it formatted as a
     * price.
     */
    public void refreshTotal() {
        Double total = getTotal();
        vTotal.setText(manager.formatPrice(total, true));
    }

    /**
     * Each row's EditText tag holds its denomination, and the total is the sum of denomination ×
     * count. For example, rows 10 with count 3 and 5 with count 2 plus the free row with 4 give 30
     * + 10 + 4 = 44. Empty rows add nothing. A row that fails to parse is marked with an error and
     * skipped. It needs the rows built by onClickDeclaration.
     */
    Double getTotal() {
        Double total = 0d;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            EditText editNumber = (EditText) v.findViewById(R.id.editInput);
            Double price = (Double) editNumber.getTag();
            try {
                if (TextUtils.isEmpty(editNumber.getEditableText().toString()) == false) {
                    Double number = Double.parseDouble(editNumber.getEditableText().toString());
                    total += (price * number);
                }
            } catch (Exception ex) {
                editNumber.setError(getString(R.string.error_invalid_number));
            }
        }
        return total;
    }

    /**
     * Lists the non-empty rows as "label count" joined by commas, e.g. "10.00 x  3, 5.00 x  2"; it
     * is saved as the transaction description. Parsing comes before appending, so rows that are
     * not numbers are left out silently.
     */
    String getTotalSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            EditText editNumber = (EditText) v.findViewById(R.id.editInput);
            TextView labelName = (TextView) v.findViewById(R.id.textViewName);
            try {
                if (TextUtils.isEmpty(editNumber.getEditableText().toString()) == false) {
                    Double total = Double.valueOf(Double.parseDouble(editNumber.getEditableText().toString()));
                    if (sb.length() != 0)
                        sb.append(", ");
                    sb.append(labelName.getText().toString() + " " + editNumber.getEditableText().toString());
                }
            } catch (Exception ex) {

            }
        }
        return sb.toString();
    }

    TextView vTotal = null;

    /**
     * Opens the denomination input for one payment and kind of entry. It finds the panel views on
     * first use, then rebuilds one row per denomination plus one free-amount row. The rows' tags
     * and texts are what getTotal, getTotalSummary and onClickSave later read.
     */
    public void onClickDeclaration(Inventory inventory, TYPE_DECLARATION declaration) {
        vTransaction.setVisibility(View.GONE);
        vBrowse.setVisibility(View.GONE);
        vInput.setVisibility(View.VISIBLE);

        // Here title is still the field, not the local String declared below, so the view lookups
        // run only on the first call.
        if (title == null) {
            vTotal = (TextView) findViewById(R.id.textTotal);
            title = (TextView) findViewById(R.id.textDeclarationTitle);
            layout = (LinearLayout) findViewById(R.id.layoutDeclaration);
            layoutDeclarationTotal = findViewById(R.id.layoutDeclarationTotal);
        }

        // Old rows are dropped so repeated opens do not stack denominations.
        layout.removeAllViews();

        this.curDeclareInventory = inventory;
        this.typeDeclaration = declaration;

        String title = "Unknown";
        Double openingPrice = null;
        // The header colour and heading follow the kind of entry. Declare and float prefill the
        // free row with the amount already recorded; OUT has no opening amount.
        switch (declaration) {
            case DECLARE:
                layoutDeclarationTotal.setBackgroundResource(R.color.orange_light_v2);
                title = "Declare";
                openingPrice = inventory.getDeclaration().getDeclarationAmount();
                break;
            case FLOAT:
                layoutDeclarationTotal.setBackgroundResource(R.color.purple_light_v2);
                title = "Float";
                openingPrice = inventory.getDeclaration().getFloatAmount();
                break;
            case OUT:
                layoutDeclarationTotal.setBackgroundResource(R.color.blue_v2);
                title = "Out";
                break;
        }

        // Without a payment setting there are no denominations, so the panel is closed again at
        // once through onClickCancel.
        PaymentSetting paymentSetting = inventory.getDeclaration().PaymentSetting();
        if (paymentSetting == null)
            onClickCancel(null);
        else {
            this.title.setText(title + " (" + paymentSetting.getName(false) + ")");
            /*
             * Add views for each denominations
             */
            String denominationString = paymentSetting.getPaymentDenominations();
            // Denominations are ';'-separated. For "50;10;5" the loop runs four times: three
            // priced rows and a final free row, since index 3 is past the array.
            String[] denominationArray = denominationString.split(";");

            int size = denominationArray.length;
            for (int i = 0; i < size + 1; i++) {
                String denomination = null;
                if (i < size)
                    denomination = denominationArray[i];
                Double denominationDouble;
                try {
                    // An empty entry or the extra last index becomes denomination 0, which is
                    // turned into the free "1 x" row below.
                    if (TextUtils.isEmpty(denomination))
                        denominationDouble = 0d;
                    else
                        denominationDouble = Double.parseDouble(denomination);
                    View view = getLayoutInflater().inflate(R.layout.item_declaration_input, layout, false);
                    layout.addView(view);
                    TextView labelName = (TextView) view.findViewById(R.id.textViewName);
                    EditText editNumber = (EditText) view.findViewById(R.id.editInput);
                    // A positive denomination gets a priced label. A zero one becomes a row with
                    // multiplier 1 where a plain amount is typed, prefilled with the opening
                    // amount, so an existing declared or float total reappears there.
                    if (denominationDouble > 0) {
                        labelName.setText(manager.formatPrice(denominationDouble, true) + " x ");
                    } else {
                        labelName.setText("1 x  ");
                        denominationDouble = 1d;
                        if (openingPrice != null) {
                            editNumber.setText(manager.formatPrice(openingPrice, false));
                        }
                    }
                    // getTotal multiplies the typed count by this tag.
                    editNumber.setTag(denominationDouble);
                    editNumber.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        // Each edit revalidates the text and recomputes the total; invalid input
                        // shows a toast and leaves the previous total. The prefill above happens
                        // before this watcher is attached, so it raises no toast.
                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = s.toString();
                            try {
                                manager.parseDouble(text);
                                refreshTotal();
                            } catch (Exception e) {
                                showToast(getString(R.string.error_invalid_number));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A denomination that is not a number fails before inflation, so it gets no
                    // row and is only logged.
                    DishManager.eventError(TAG, "Denomination is not number:" + denomination);
                }
            }
            // Shows the total of the prefilled amount before any edit.
            refreshTotal();
        }
    }

    LinearLayout layout = null;
    TextView title = null;

    /**
     * Puts the input total into the current declaration and starts the matching save; an OUT entry
     * only updates the in-memory amount. The redraw here runs before the save finishes, and the
     * save's success triggers the full reload.
     */
    public void onClickSave(View v) {
        Double total = getTotal();
        Declaration dec = curDeclareInventory.getDeclaration();
        switch (typeDeclaration) {
            case DECLARE:
                dec.setDeclarationAmount(total);
                saveDeclareTransaction(dec, getTotalSummary());
                break;
            case FLOAT:
                dec.setFloatAmount(total);
                saveFloatTransaction(dec, getTotalSummary());
                break;
            case OUT:
                dec.setOutAmount(total);
                break;
        }
        // If a close shift is pending this refresh reloads, and the reload then starts the
        // close-shift task.
        refresh(false);
        onClickCancel(null);
    }

    /**
     * Hides the input panel and brings back the list in curView. In transaction mode, when the
     * transaction list itself is already in front, cancel instead steps back to browse and resets
     * curView.
     */
    public void onClickCancel(View v) {
        if (curView == VIEW_TYPE.BROWSE) {
            vBrowse.setVisibility(View.VISIBLE);
            vTransaction.setVisibility(View.GONE);
        } else {
            if (vTransaction.getVisibility() == View.VISIBLE) {
                curView = VIEW_TYPE.BROWSE;
                vBrowse.setVisibility(View.VISIBLE);
                vTransaction.setVisibility(View.GONE);
                refresh(false);
            } else {
                vBrowse.setVisibility(View.GONE);
                vTransaction.setVisibility(View.VISIBLE);

                adapterTransaction.notifyDataSetInvalidated();
            }
        }
        vInput.setVisibility(View.GONE);
    }

    /**
     * Switches to the transaction list for one payment and makes it the panel the input returns
     * to.
     */
    void onClickTransaction(Inventory inventory) {
        curDeclareInventory = inventory;
        vBrowse.setVisibility(View.GONE);
        vInput.setVisibility(View.GONE);
        vTransaction.setVisibility(View.VISIBLE);
        curView = VIEW_TYPE.TRANSACTION;
        TextView title = (TextView) findViewById(R.id.textViewTransactionTitle);
        title.setText(getString(R.string.title_view_declaration_transaction, inventory.getName()));
        adapterTransaction.update(inventory.getDeclaration());
    }

    /**
     * The first row of the last successful load; the close-shift dialog checks its declaration.
     */
    Inventory defaultInventory = null;
    /**
     * Set when a close is confirmed and cleared by LoadingAsyncTask just before it starts
     * CloseShiftAsyncTask, so each confirmation closes once.
     */
    boolean closeShift = false;

    /**
     * Does nothing until a load has set defaultInventory. The dialog cannot be dismissed by
     * touching outside it.
     */
    public void onClickCloseShift(View v) {
        if (defaultInventory == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_close_shift);
        builder.setMessage(R.string.message_close_shift);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Perform closing shift.
                closeShift = true;
                // With nothing declared yet the declare panel opens first, and the close waits for
                // the save's refresh to trigger the reload; otherwise refresh(false) reloads at
                // once because closeShift is now set.
                if (defaultInventory.getDeclaration().getDeclarationAmount() == null) {
                    onClickDeclare(defaultInventory);
                } else {
                    refresh(false);
                }
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Kinds of entry the input panel can edit; only DECLARE and FLOAT create stored transactions
     * on save.
     */
    enum TYPE_DECLARATION {
        FLOAT, OUT, DECLARE
    }

    /**
     * Which list panel the input panel sits over.
     */
    enum VIEW_TYPE {
        BROWSE, TRANSACTION
    }

    /**
     * View/Edit Transaction.
     */
    public void onClickAdd(View v) {
        // A null transaction makes the dialog create a new IN/OUT entry.
        onClickEditInvoice(null);
    }

    public void onClickEditInvoice(InventoryTransaction item) {
        new createDialogTransaction(this, item).show();
    }

    public void onClickSettlement() {

    }

    /**
     * Wraps an AlertDialog for creating or editing an IN/OUT transaction of curDeclareInventory.
     * The dialog is built in the constructor and displayed only when show() is called. Saving adds
     * new entries to the declaration's lOut list and stores them with printing enabled; deleting
     * removes the entry from lOut and from storage.
     */
    public class createDialogTransaction {
        InventoryTransaction transaction;
        EditText price;
        EditText ref;
        EditText comment;
        Switch vType;
        Context context;
        Dialog d;

        /**
         * Opens with the soft keyboard up for entering the amount.
         */
        public void show() {
            if (d != null) {
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                d.show();
            }
        }

        public createDialogTransaction(Context context, InventoryTransaction trans) {
            this.transaction = trans;
            this.context = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_edit_declartion_transaction, null);
            builder.setView(v);

            price = (EditText) v.findViewById(R.id.editTextPrice);
            ref = (EditText) v.findViewById(R.id.editTextRef);
            comment = (EditText) v.findViewById(R.id.editTextComment);
            vType = (Switch) v.findViewById(R.id.switchPayment);

            // Editing prefills price, reference and note; the switch is on for OUT (200) and off
            // for any other type.
            if (this.transaction != null) {
                // Display the data.
                price.setText(manager.formatPrice(this.transaction.getTotalOrderPriceVal(), false));
                ref.setText(this.transaction.getReference());
                comment.setText(this.transaction.getDescription());
                if (this.transaction.getType() == InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT)
                    vType.setChecked(true);
                else
                    vType.setChecked(false);

                builder.setTitle(R.string.dialog_title_edit_transaction);
            } else {
                builder.setTitle(R.string.dialog_title_create_transaction);
            }

            builder.setPositiveButton(R.string.button_save,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A new transaction is created only on save, so cancelling leaves lOut
                            // untouched; it is added to lOut before its fields are filled.
                            if (transaction == null) {
                                transaction = new InventoryTransaction();
                                Declaration declaration = curDeclareInventory.getDeclaration();
                                if (declaration.lOut == null)
                                    declaration.lOut = new ArrayList<InventoryTransaction>();
                                declaration.lOut.add(transaction);
                            }
                            transaction.setInventoryId(curDeclareInventory.getId());
                            transaction.setUsageTime(System.currentTimeMillis());
                            // The switch decides the type every time, so an edit can turn IN into
                            // OUT and back.
                            if (vType.isChecked()) {
                                transaction.setType(InventoryTransaction.TYPE_DECLARATION.INVOICE_OUT);
                            } else {
                                transaction.setType(InventoryTransaction.TYPE_DECLARATION.INVOICE_IN);
                            }

                            transaction.setDevice(PrefManager.getDevice());
                            transaction.setUser(DishManager.getUsername());

                            String priceText = price.getText().toString();
                            // An empty or unparsable price is stored as 0 after being logged.
                            Double priceDouble = 0d;
                            if (!TextUtils.isEmpty(priceText)) {
                                try {
                                    priceDouble = Double.parseDouble(priceText);
                                } catch (Exception e) {
                                    DishManager.eventError(TAG, "Enter Invoice Transaction encountered "
                                            + e.getClass().getSimpleName() + ":" + e.getMessage());
                                }
                            }
                            transaction.setTotalPriceVal(priceDouble);
                            String commentText = comment.getText().toString();
                            transaction.setDescription(commentText);
                            transaction.setReference(ref.getText().toString());
                            // Update the total.
                            curDeclareInventory.getDeclaration().updateOut();
                            // Printing is on, so the slip dialog appears once the save succeeds.
                            saveInventoryTransaction(transaction, null, true);
                        }
                    }
            );
            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );

            // Delete is offered only for an existing transaction.
            if (this.transaction != null) {
                builder.setNeutralButton(R.string.button_delete,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // First delete.
                                Declaration declaration = curDeclareInventory.getDeclaration();
                                // Removes the first lOut entry with the same id, then updates the
                                // declaration before deleting it from storage.
                                List<InventoryTransaction> lit = declaration.lOut;
                                for (int i = 0; i < lit.size(); i++) {
                                    InventoryTransaction itransaction = lit.get(i);
                                    if (itransaction.getId() == transaction.getId()) {
                                        lit.remove(i);
                                        break;
                                    }
                                }
                                declaration.updateOut();

                                deleteInventoryTransaction(transaction);
                            }
                        }
                );
            }
            // Not cancelable, so the dialog closes only through one of its buttons.
            builder.setCancelable(false);
            d = builder.create();
        }
    }

    /**
     * Create the printer dialog.
     */
    public void onClickPrintTransaction(InventoryTransaction transaction) {
        // Builds a plain-text slip for one IN/OUT transaction and offers to print it on either
        // printer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_print_payment_declaration);

        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy | HH:mm:ss", Locale.getDefault());
        String title;
        String ref;
        Double price;
        // IN amounts print as stored and every other type is negated, so an OUT of 20 prints as
        // -20.
        if (transaction.getType() == InventoryTransaction.TYPE_DECLARATION.INVOICE_IN) { // IN
            price = transaction.getTotalOrderPriceVal();
            title = getString(R.string.text_in_invoice_ref, "");
            ref = TextUtils.isEmpty(transaction.getReference()) == false ? transaction.getReference() : "";
        } else {
            price = -transaction.getTotalOrderPriceVal();
            title = getString(R.string.text_out_invoice_ref, "");
            ref = TextUtils.isEmpty(transaction.getReference()) == false ? transaction.getReference() : "";
        }

        String commentText = transaction.getDescription();
        String userText = transaction.getUser();
        // The slip lists id, time, user, reference, note and amount, then who printed it, when,
        // and on which device.
        String message = sb.append("\n" + title)
                .append("\nID  : " + transaction.getId())
                .append("\nDate: " + sdf.format(transaction.getUsageTime()))
                .append("\nUser: " + userText)
                .append("\nRef : " + ref)
                .append("\nNote: " + commentText)
                .append("\nAmt : " + manager.formatPrice(price, true))
                .append("\n\n\nPrinted by " + PrefManager.getUser(this))
                .append("\n" + sdf.format(new Date(System.currentTimeMillis())))
                .append("\n" + PrefManager.getDevice())
                .toString();
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_printer_1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        printViaBillingPrinter(message); // Receipt Printer
                    }
                }
        );
        builder.setNeutralButton(R.string.button_printer_2,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        printViaReportPrinter(message); // Report Printer
                    }
                }
        );
        builder.setNegativeButton(R.string.button_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prints arbitrary text on the paid printer, labelled Report Printer.
     */
    public void printViaReportPrinter(String message) {
        onClickPrint(PrefManager.getPaidPrinter(this), "Report Printer", message);
    }

    /**
     * Prints arbitrary text on the receipt printer.
     */
    public void printViaBillingPrinter(String message) {
        onClickPrint(PrefManager.getReceiptPrinter(this), "Receipt Printer", message);
    }

    /**
     * Reloads the screen: a progress dialog on the UI thread, the payment and report work in the
     * background, then the list, the header and any pending close shift. It returns the list of
     * cash inventories, or null with msg set when something failed.
     */
    class LoadingAsyncTask extends AsyncTask<Boolean, String, List<Inventory>> {
        ProgressDialog dialog = null;
        String msg = null;

        public LoadingAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(BrowseDeclaration.this);
            dialog.setMessage(getString(R.string.msg_preparing_stock));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<Inventory> doInBackground(Boolean... params) {
            try {
                // Only payment types with denominations are listed.
                List<PaymentSetting> lpayment = PaymentSetting.getPaymentWithDenomination();
                List<Inventory> linventories = inventoryManager.listCash();
                List<Inventory> lsettlement = new ArrayList<Inventory>();

                // With no such payment types, null is returned, and onPostExecute shows either the
                // help page or a toast.
                if (lpayment == null || lpayment.isEmpty())
                    return null;
                /*
                 * Now generate Declaration for each one
                 */
                for (PaymentSetting payment : lpayment) {
                    String cashName = payment.getName(false);

                    Inventory tmpInventory = null;
                    // Payments are matched to stored cash inventories by exact, case-sensitive
                    // name.
                    for (Inventory inventory : linventories) {
                        if (inventory.getName().compareTo(cashName) == 0) {
                            tmpInventory = inventory;
                            break;
                        }
                    }
                    // A payment with no stored inventory gets one created and saved, so later
                    // loads find it by name.
                    if (tmpInventory == null) {
                        tmpInventory = new Inventory(1);
                        tmpInventory.setName(cashName);
                        inventoryManager.save(getActivity(), tmpInventory, false);
                    }
                    // A new Declaration on every load means amounts come only from storage and the
                    // report, not from earlier in-memory edits.
                    tmpInventory.setDeclaration(new Declaration(payment));
                    lsettlement.add(tmpInventory);
                }
                salesReport = null;
                publishProgress(getString(R.string.msg_loading_sales_data));
                // getReport runs on this worker thread and replaces reportHolder and
                // reportManager, which printing and emailing then use.
                salesReport = getReport(daysAgo);

                if(salesReport != null) {
                    // Transactions are loaded from the report's open time, so only the current day
                    // or shift counts.
                    long shiftStart = salesReport.getOpenTime();
                    lOpenDrawerCount = salesReport.getOpenCashDrawerCount();
                    for (Inventory inventory : lsettlement) {
                        publishProgress(getString(R.string.msg_loading_payment, inventory.getName()));
                        
                        // Each payment's sales are looked up in the report by its name.
                        ReportDailySales.Amount amount = salesReport.getAmountByPayment(inventory.getName());
                        Declaration dec = inventory.getDeclaration();
                        if (dec != null) {
                            dec.setSalesAmount(amount.getTotal(), lOpenDrawerCount);

                            publishProgress(getString(R.string.msg_loading_declaraion, inventory.getName()));
                            List<InventoryTransaction> ltransaction = transactionHelper.getToday(inventory
                                    .getId(), shiftStart);

                            if (ltransaction != null) {
                                for (InventoryTransaction trans : ltransaction) {
                                    // Declare, float and sales keep one transaction each; if the
                                    // list has several of one type, the last one wins. Every other
                                    // type goes into lOut.
                                    if (trans.getType() == InventoryTransaction.TYPE_DECLARATION.DECLARE) { // Declare
                                        dec.declareTransaction = trans;
                                        dec.setDeclarationAmount(trans.getTotalOrderPriceVal());
                                    } else if (trans.getType() == InventoryTransaction.TYPE_DECLARATION.FLOAT) { // Float
                                        dec.floatTransaction = trans;
                                        dec.setFloatAmount(trans.getTotalOrderPriceVal());
                                    } else if (trans.getType() == InventoryTransaction.TYPE_DECLARATION.SALES) { // Sales
                                        dec.salesTransaction = trans;
                                    } else { // Transaction IN/OUT
                                        dec.lOut.add(trans);
                                    }
                                }
                                // update Out
                                dec.updateOut();
                            }
                        }
                    }
                }
                // The list is returned even without a report; the declarations then carry no sales
                // or transactions.
                return lsettlement;
            } catch (Exception ex) {
                // The exception text is kept for onPostExecute to show as a toast.
                msg = "Encountered " + ex.getClass().getSimpleName() + ":" + ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Messages are applied only while the dialog is still up.
            if (dialog != null && dialog.isShowing()) {
                String message = values[0];
                if (message != null)
                    dialog.setMessage(message);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<Inventory> list) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // The header shows all drawer openings summed over users and kinds; users with (2,1,0)
            // and (0,3,1) give 7.
            if(lOpenDrawerCount != null){
                TextView openCount = (TextView)findViewById(R.id.textOpenCount);
                int manual=0, auto=0, unknown = 0;
                for(UserCashDrawerCount count : lOpenDrawerCount){
                    manual += count.getManual();
                    auto += count.getAuto();
                    unknown += count.getUnknown();
                }
                openCount.setText(Integer.toString(manual+auto+unknown));
            }

            // An empty result shows the error if there is one. Otherwise it opens the help page
            // once per process and shows a toast after that.
            if (list == null || list.isEmpty()) {
                if (msg != null)
                    showToast(msg);
                else {
                    if (hasLaunchedBrowser) {
                        showToast(getString(R.string.msg_the_payment_list_is_empty));
                    } else {
                        try {
                            Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                            nextIntent.setData(Uri
                                    .parse("https://help.pos-vendor.example/a/solutions/articles/12000067556"));
                            startActivity(nextIntent);
                            hasLaunchedBrowser = true;
                        } catch (Exception e2) {
                            Log.e(TAG, "openBrowser", e2);
                        }
                    }
                }
            } else {
                // The header and close controls appear only on a non-client device with both a
                // report and a holder loaded.
                if(reportHolder != null && salesReport != null && PrefManager.isClient() == false) {
                    // Close the shift if it was requested.
                    if (closeShift) {
                        // The flag is cleared before the task starts so the final reload does not
                        // close again; returning skips the list update, because the close chain
                        // reloads at its end.
                        closeShift = false; // reset.
                        TaskHelper.execute(getActivity(), new CloseShiftAsyncTask(), 0);
                        return;
                    }

                    String sub = reportHolder.reportSub;
                    findViewById(R.id.layoutInventoryHeader).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.textViewName)).setText(sub);
                    // The first row is the one checked by the close-shift dialog.
                    defaultInventory = list.get(0);

                    Button vClose;

                    // Shift reporting shows the close-shift button; otherwise the day close button
                    // is shown.
                    if (BrowseDeclaration.this.shiftReport) {
                        vClose = (Button) findViewById(R.id.buttonCloseShift);
                        vClose.setVisibility(View.VISIBLE);
                    } else {
                        vClose = (Button) findViewById(R.id.buttonClose);
                        vClose.setVisibility(View.VISIBLE);
                    }

                    if (BrowseDeclaration.this.enable)
                        vClose.setEnabled(true);
                    else
                        vClose.setEnabled(false);
                }

                // The adapter takes the new list and redraws.
                adapterItem.update(list);
                adapterItem.notifyDataSetChanged();
            }
            super.onPostExecute(list);
        }
    }

    /**
     * Closes the current shift or the day. In shift mode the background step stamps every order
     * with the shift details and saves it; in day mode it does nothing. onPostExecute then closes
     * the shift, backs up to the cloud, locks the report for a day close, and chains to
     * EmailAsyncTask.
     */
    class CloseShiftAsyncTask extends AsyncTask<Integer, Integer, String> {
        Dialog dialog;
        long curTime;
        /**
         * Stays 0, so the shift start is always read for selection 0.
         */
        int selection = 0;

        public CloseShiftAsyncTask() {
        }

        /**
         * The progress text depends on whether a shift or a day is being closed.
         */
        @Override
        protected void onPreExecute() {
            if (shiftReport) {
                dialog = ProgressDialog.show(getActivity(), null, getString(R.string.msg_closing_shift), false,
                        false);
            } else {
                dialog = ProgressDialog.show(getActivity(), null, getString(R.string.msg_end_day_settlement), false,
                        false);
            }
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            if (shiftReport && shiftManager == null)
                return "No shift manager";
            if (shiftReport) {
                long startTime = shiftManager.getShiftStartTime(selection);
                // Each order in the list returned with the false flag is stamped and saved again.
                List<Order> lorder = manager.getListOrder(false);

                curTime = System.currentTimeMillis();
                // The shift object holds the user, start, end (now) and shift index; curTime is
                // kept for closeShift in onPostExecute.
                JSONObject shiftObject = new JSONObject();
                try {
                    shiftObject.put("user", PrefManager.getUser(BrowseDeclaration.this));
                    shiftObject.put("start", startTime);
                    shiftObject.put("end", curTime);
                    shiftObject.put("index", shiftManager.getShiftIndex());
                } catch (Exception e) {

                }
                for (Order order : lorder) {
                    order.shiftClose(shiftObject);
                    manager.saveOrder(order, false);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread once the orders are stamped.
         */
        @Override
        protected void onPostExecute(String result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result == null) { // No error: close the shift or the day settlement.
                // In shift mode the shift manager must accept the close at curTime; day mode goes
                // straight to the backup.
                if (shiftReport && !shiftManager.closeShift(curTime)) {
                    showToast(getString(R.string.error_close_shift));
                } else {
                    // Backup to cloud.
                    daysAgo = 0;
                    // Reset before the backup so the final reload shows today with the close
                    // button disabled.
                    BrowseDeclaration.this.enable = false;
                    AsyncTaskBackupCloud task = new AsyncTaskBackupCloud(BrowseDeclaration.this,
                            manager.getCloudManager(),
                            new OnCompleteListener() {
                                @Override
                                public void notifySuccess() {
                                    // Only a day close locks the report, stamped with the current
                                    // time.
                                    if (!shiftReport) {
                                        PrefManager.setReportLock(BrowseDeclaration.this, System.currentTimeMillis());
                                        DishManager.eventInfo(TAG, "Report has been locked by "
                                                + DishManager.getUsername());
                                    }

                                    // Send Out Email
                                    TaskHelper.execute(getActivity(), new EmailAsyncTask());
                                }

                                @Override
                                public void notifyFailure() {
                                }
                            });
                    // The backup runs without its own completion dialog; its success chains to the
                    // email task.
                    task.setCompleteDialog(false);
                    TaskHelper.execute(getActivity(), task, 0);
                }
            } else {
                // Unable to close the shift. An error has occurred.
                showToast(getString(R.string.error_close_shift));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the report email off the UI thread behind a progress dialog, then always reloads. This
     * is the last step of the close chain and refreshes both the figures and the disabled close
     * button.
     */
    class EmailAsyncTask extends AsyncTask<Integer, Integer, String> {
        Dialog dialog;

        public EmailAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog
                    .show(BrowseDeclaration.this, null, getString(R.string.msg_send_report), false, false);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * emailReport makes network calls, so it runs here. Any exception is logged and never
         * reaches the user, and the reload still follows.
         */
        @Override
        protected String doInBackground(Integer... integers) {
            try {
                emailReport();
            } catch (Exception e) {
                DishManager.eventError(TAG, "Send Email has encountered " + e.getClass().getSimpleName() + ":"
                        + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // The reload runs whether or not the email was sent.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // Refresh again.
            TaskHelper.execute(getActivity(), new LoadingAsyncTask());
            super.onPostExecute(result);
        }
    }
}
